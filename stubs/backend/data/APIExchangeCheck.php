{"NeedMail": 0, "ErrorMail": 0, "NotRegist": 0}
