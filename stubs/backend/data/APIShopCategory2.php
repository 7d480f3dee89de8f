[
  {"CategoryId": "1", "Category": "東京エリア"},
  {"CategoryId": "2", "Category": "神奈川エリア"}
]
