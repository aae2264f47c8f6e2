# example/dsl/order/main.dsl（namespace: order/main）のテスト
# テストNo:
#   timetag:     エンジンの現在日時
#   inputObject: 投入イベント（イベントJSONの1件ずつ）
#   inspect:     検証項目（order/main の中で書く式のまま）
大口注文:
  timetag: 2024-01-01T10:00:00
  inputObject:
    - namespace: order/flow
      eventName: Order
      createTime: 2024-01-01T10:00:00
      property:
        userId: u001
        amount: 1500
  inspect:
    - orderAmount
    - orderSize
通常注文:
  timetag: 2024-01-02T09:30:00
  inputObject:
    - namespace: order/flow
      eventName: Order
      createTime: 2024-01-02T09:30:00
      property:
        userId: u002
        amount: 300
  inspect:
    - orderAmount
    - orderSize
