[
  {"ShopId": "11", "Shop": "渋谷店", "Address": "東京都渋谷区道玄坂1-1", "Latitude": "35.6580", "Longitude": "139.6982"},
  {"ShopId": "12", "Shop": "新宿店", "Address": "東京都新宿区西新宿2-2", "Latitude": "35.6896", "Longitude": "139.6917"}
]
