{
  "BranchId": "0",
  "UniqueEnqId": 0,
  "Option": {
    "EnqList": [
      {"EnqId": "21", "Title": "ご来店満足度アンケート"},
      {"EnqId": "22", "Title": "新メニューについてのご意見"}
    ]
  }
}
