{"Update": 1}
