{
  "Update": 1,
  "UsedImage": "${server}scratch_used.png"
}
