[
  {"Category": "お食事", "CategoryId": "1",
   "MenuList": [
     {"MenuId": "31", "MenuName": "特製ハンバーグ定食", "Guide": "国産牛100%のハンバーグ\nライス・スープ付き", "Price": "1500",
      "ThumbImage": "${server}menuitem1.png", "ThumbImageWidth": 120, "ThumbImageHeight": 120, "MenuPage": "${server}app/AppMenu.php?MenuId=31"},
     {"MenuId": "32", "MenuName": "季節の野菜カレー", "Guide": "旬の野菜をたっぷり使いました", "Price": "980",
      "ThumbImage": "${server}menuitem2.png", "ThumbImageWidth": 120, "ThumbImageHeight": 120, "MenuPage": "${server}app/AppMenu.php?MenuId=32"}
   ]},
  {"Category": "ドリンク", "CategoryId": "2",
   "MenuList": [
     {"MenuId": "41", "MenuName": "自家製レモネード", "Guide": "瀬戸内産レモン使用", "Price": "450",
      "ThumbImage": "${server}menuitem3.png", "ThumbImageWidth": 120, "ThumbImageHeight": 120, "MenuPage": "${server}app/AppMenu.php?MenuId=41"}
   ]}
]
