{"Update": 1, "UsedImage": "${server}used.png"}
