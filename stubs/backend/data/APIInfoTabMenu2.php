[
  {"InfoMenuID": 1, "InfoMenuTitle": "ビーコンメッセージ"},
  {"InfoMenuID": 2, "InfoMenuTitle": "お問い合わせ"},
  {"InfoMenuID": 3, "InfoMenuTitle": "データ引き継ぎ"},
  {"InfoMenuID": 4, "InfoMenuTitle": "利用規約"},
  {"InfoMenuID": 5, "InfoMenuTitle": "プライバシーポリシー"},
  {"InfoMenuID": 6, "InfoMenuTitle": "このアプリについて", "WebUrl": "${server}app/AppAbout.php?ver="},
  {"InfoMenuID": 7, "InfoMenuTitle": "よくあるご質問", "WebUrl": "${server}app/AppFaq.php"}
]
