{
  "SlideSpeed": 3,
  "MainImage": [
    {"Url": "${server}app/AppCampaign.php", "Image": "${server}slide1.png"},
    {"Url": "", "Image": "${server}slide2.png"}
  ]
}
