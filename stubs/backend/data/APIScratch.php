{
  "DoScratch": 1,
  "ScratchID": 12,
  "ScratchCondition": 1,
  "HistoryID": 305,
  "WinNo": 2,
  "Text": "2等 ドリンク1杯無料",
  "BackImage": "${server}scratch_bg.png",
  "BackImageAfter": "${server}scratch_bg_after.png",
  "ButtonFlag": 1,
  "ButtonName": "使用する",
  "HistoryFlag": 1,
  "NextScratchDayTime": ""
}
