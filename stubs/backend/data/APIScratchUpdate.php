{
  "Update": 1,
  "NextScratchTime": "01000000",
  "PushText": "スクラッチに再挑戦できます！"
}
