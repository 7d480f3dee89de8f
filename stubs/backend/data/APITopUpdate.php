{"TopUpdateFlag": 0, "PopupCouponId": 0, "InformationRead": 0, "TalkUnreadCount": 3}
