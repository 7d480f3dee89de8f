<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<meta name="viewport" content="width=1024">
<title>会員証</title>
</head>
<body style="margin:0;background:#1565C0;color:#FFFFFF;font-family:sans-serif;">
<div style="width:1024px;height:640px;padding:48px;box-sizing:border-box;">
<h1 style="font-size:64px;margin:0 0 40px;">メンバーズカード</h1>
<p style="font-size:44px;">保有ポイント <span id="unit"></span> ポイント</p>
<p style="font-size:44px;">ご来店回数 <span id="visit"></span> 回</p>
<p style="font-size:44px;">お買い上げ累計 <span id="price"></span> 円</p>
</div>
</body>
</html>
