[
  {"CategoryId": "1", "Category": "店内"},
  {"CategoryId": "2", "Category": "料理"}
]
