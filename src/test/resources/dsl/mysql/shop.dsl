# 商品の価格を MariaDB の item_price から読む（namespace: shop）
event Order:
  code: string

event Audit:
  code: string

number price:
  sql: price.sql
  params:
    code<varchar>: Order.code

number missingPrice:
  sql: missing_price.sql
  params:
    code<varchar>: Audit.code

rule orderPrice:
  watch(Order):
  default: price

rule auditPrice:
  watch(Audit):
  default: missingPrice

event Quote:
  code: string
  kind: string

number quotePrice:
  Quote.kind == "single":
    sql: price.sql
    params:
      code<varchar>: Quote.code
  else:
    sql: double_price.sql
    params:
      code<varchar>: Quote.code
  cache: today()

rule quoted:
  watch(Quote):
  default: quotePrice
