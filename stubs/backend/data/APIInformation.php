[
  {"Date": "20240401", "Title": "春の感謝セールのお知らせ", "Flag": "1", "Image": "${server}news1.png", "ImageWidth": 320, "ImageHeight": 180,
   "News": "4月1日から全品10%オフ。詳しくは ${server}app/AppSale.php をご覧ください。",
   "PushInfoUrl": "${server}app/AppPush.php?PushId=31"},
  {"Date": "20240315", "Title": "営業時間変更のお知らせ", "News": "3月20日は18時閉店となります。"}
]
