{
  "BranchId": "0",
  "Code": "C51600",
  "Option": {
    "HPList": [
      {"HPId": "201", "Title": "渋谷店のご案内"},
      {"HPId": "202", "Title": "新宿店のご案内"},
      {"HPId": "203", "Title": "横浜店のご案内"}
    ]
  }
}
