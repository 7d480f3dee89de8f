[
  {"BranchId": "11", "BranchName": "渋谷店", "Address": "東京都渋谷区道玄坂1-1", "BranchImage": "${server}menu0.png", "ThumbImage": "${server}menu0.png"},
  {"BranchId": "12", "BranchName": "新宿店", "Address": "東京都新宿区西新宿2-2", "BranchImage": "${server}menu1.png", "ThumbImage": "${server}menu1.png"}
]
