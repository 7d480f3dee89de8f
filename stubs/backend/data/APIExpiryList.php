{"Option": {"ExpiryList": [
  {"date": "2026/09/30", "unit": "4"},
  {"date": "2026/12/31", "unit": "2"}
]}}
