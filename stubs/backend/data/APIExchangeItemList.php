{"Code": "C51600", "Option": {"ItemList": [
  {"ItemId": "7", "ItemName": "オリジナルタンブラー"},
  {"ItemId": "8", "ItemName": "お食事券1,000円分"}
]}}
