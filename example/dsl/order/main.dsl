# 注文の状態（namespace: order/main）
import Order, Size: order/flow

number orderAmount: Order.amount

rule orderSize:
  watch(Order):
  orderAmount >= 1000: Size.large
  default: Size.normal

state OrderFlow:
  watch(Order):
  persist(Order.userId):
  waiting:
    Order:
      orderSize == Size.large: large
      else: normal
  large:
  normal:
