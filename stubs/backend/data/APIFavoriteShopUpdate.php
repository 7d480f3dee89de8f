{"Update": 1, "Favorite": 1, "Message": "お気に入りに登録しました。"}
