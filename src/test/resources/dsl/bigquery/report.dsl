# 注文から BigQuery のSQLとパラメータを作る（namespace: report）
event Order:
  userId: string
  amount: number

readBigQuery Purchases:
  watch(Order):
  sql: purchases.sql
  params:
    user<string>: Order.userId
    minimum<numberic>: Order.amount
  select:
    item<string>: string
    price<numberic>: number

readBigQueryLegacy LegacyPurchases:
  watch(Order):
  sql: purchases_legacy.sql
  params:
    user<string>: Order.userId
  select:
    item<string>: string

effectMySQL SaveOrder:
  watch(Order):
  sql: save_order.sql
  params:
    user<varchar>: Order.userId
