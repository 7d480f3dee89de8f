[
  {"Category": "東京エリア", "CategoryId": "1",
   "ShopList": [
     {"ShopId": "11", "Shop": "渋谷店", "Address": "東京都渋谷区道玄坂1-1", "Latitude": "35.6580", "Longitude": "139.6982",
      "ThumbImage": "${server}shopthumb1.png", "FavoriteFlag": 0, "FavoriteButtonFlag": 1, "MapButtonFlag": 1,
      "ShopPage": "${server}app/AppShop.php?ShopId=11"},
     {"ShopId": "12", "Shop": "新宿店", "Address": "東京都新宿区西新宿2-2", "Latitude": "35.6896", "Longitude": "139.6917",
      "ThumbImage": "${server}shopthumb2.png", "FavoriteFlag": 1, "FavoriteButtonFlag": 1, "MapButtonFlag": 1,
      "ShopPage": "${server}app/AppShop.php?ShopId=12"}
   ]},
  {"Category": "神奈川エリア", "CategoryId": "2",
   "ShopList": [
     {"ShopId": "13", "Shop": "横浜店", "Address": "神奈川県横浜市西区みなとみらい3-3", "Latitude": "35.4564", "Longitude": "139.6317",
      "ThumbImage": "${server}shopthumb3.png", "FavoriteFlag": 0, "FavoriteButtonFlag": 1, "MapButtonFlag": 1,
      "ShopPage": "${server}app/AppShop.php?ShopId=13"}
   ]}
]
