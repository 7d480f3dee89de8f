[
  {"CategoryId": "1", "Category": "お食事"},
  {"CategoryId": "2", "Category": "ドリンク"}
]
