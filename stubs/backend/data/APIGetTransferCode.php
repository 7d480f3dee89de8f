{"Code": "TK7Q-29MX"}
