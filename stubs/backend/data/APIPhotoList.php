[
  {"Title": "店内の様子", "Comment": "明るく落ち着いた店内です。", "Date": "2024/04/01", "Image": "${server}photo1.png", "ThumbImage": "${server}photo1_thumb.png"},
  {"Title": "季節のパスタ", "Comment": "春野菜をたっぷり使いました。", "Date": "2024/04/05", "Image": "${server}photo2.png", "ThumbImage": "${server}photo2_thumb.png"},
  {"Title": "特製ケーキ", "Comment": "パティシエ自慢の一品です。", "Date": "2024/04/10", "Image": "${server}photo3.png", "ThumbImage": "${server}photo3_thumb.png"}
]
