[
  {"HistoryID": 305, "Text": "2等 ドリンク1杯無料", "ExpiryDate": "20991231", "BackImage": "${server}scratch_bg_after.png", "ButtonFlag": 1, "ButtonName": "使用する"},
  {"HistoryID": 298, "Text": "3等 10ポイント進呈", "ExpiryDate": "0", "BackImage": "${server}scratch_bg_after.png", "ButtonFlag": 0, "ButtonName": ""}
]
