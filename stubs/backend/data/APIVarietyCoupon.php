[
  {"CouponId": "101", "BackColor": "FFF3E0", "TextColor": "4E342E", "TitleTextColor": "FFFFFF", "TitleBackColor": "E65100",
   "CouponTitle": "ドリンク1杯無料", "CouponImageFlag": 1, "CouponImageUrl": "${server}coupon1.png",
   "CouponBody": "お食事のお客様にソフトドリンクを1杯サービスいたします。", "Guide": "お一人様1回限り。他の割引との併用はできません。",
   "Expiry": "2026年9月30日まで", "UseTimes": 1, "ButtonFlag": 1, "ButtonName": "使用する"},
  {"CouponId": "102", "BackColor": "#E3F2FD", "TextColor": "#0D47A1", "TitleTextColor": "#FFFFFF", "TitleBackColor": "#1565C0",
   "CouponTitle": "お会計10%OFF", "CouponImageFlag": 0,
   "CouponBody": "お会計時にスタッフへこの画面をご提示ください。", "Guide": "",
   "Expiry": "", "UseTimes": 3, "ButtonFlag": 2, "ButtonName": "スタッフ承認"},
  {"CouponId": "103", "BackColor": "FCE4EC", "TextColor": "880E4F", "TitleTextColor": "FFFFFF", "TitleBackColor": "AD1457",
   "CouponTitle": "お誕生日月の特典", "CouponImageFlag": 0,
   "CouponBody": "お誕生日月にご来店のお客様にデザートをプレゼント。", "Guide": "ご本人様確認ができるものをお持ちください。",
   "Expiry": "2026年12月31日まで", "UseTimes": 0, "ButtonFlag": 0, "ButtonName": "使用する"}
]
