# 店の売上を read プラグイン（jp.co.allatia.sample.SaleCursor）で1行ずつ読む（namespace: sales）
event Start:
  shop: string

enum Size:
  L: large
  S: small

read Cursor as Sale:
  watch(Start):
  open(Start.shop):
  item: string
  amount: number

rule saleSize:
  watch(Sale):
  Sale.amount >= 100: Size.large
  default: Size.small
