<!DOCTYPE html>
<html lang="ja"><head><meta charset="UTF-8"><title>トーク</title></head>
<body>
<p>本日のおすすめはこちらです。</p>
<img src="talk1.png" alt="おすすめ">
</body></html>
