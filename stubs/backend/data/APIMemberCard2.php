{"MemberCardFlag": 1, "ExchangeButtonFlag": 1, "InputButtonFlag": 1, "CardImageWidth": 1024, "CardImageHeight": 640}
