# 自動遷移の連鎖と、ルールの式（namespace: order/main）
import Order, Size: order/flow

number orderAmount: Order.amount

state OrderFlow:
  watch(Order):
  persist(Order.userId):
  waiting:
    Order:
      orderAmount < 0: guard
      orderAmount >= 0: checking
  checking:
    auto:
      orderAmount >= 1000: large
      orderAmount >= 100: mid
  mid:
    auto:
      orderAmount >= 500: upper
      else: lower
  large:
  upper:
  lower:
  guard:

rule bigOrder:
  watch(Order):
  Order(amount >= 1000) && orderAmount >= 1000: Size.large
  default: Size.normal

rule label:
  watch(Order):
  default: Order.userId + 1 + 2
