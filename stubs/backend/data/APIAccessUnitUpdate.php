{"GetUnit": 10, "TotalUnit": 120}
