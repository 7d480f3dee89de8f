{
  "Unit": 6,
  "VisitCount": 12,
  "PurchasePrice": 15400,
  "QRCodeFlag": 1,
  "CodeFlag": 1,
  "ExpiryButtonFlag": 1,
  "HistoryButtonFlag": 1,
  "ExchangeButtonFlag": 1,
  "SheetNo": 3,
  "StampMarkOff": "${server}stamp_off.png",
  "StampPrivilegeMarkOff": "${server}stamp_privilege_off.png",
  "StampMarkOn": "${server}stamp_on.png",
  "StampPrivilegeMarkOn": "${server}stamp_privilege_on.png",
  "StampSheet": 10,
  "StampPrivilege": "3,10"
}
