# 自動遷移の連鎖（namespace: order/main）
import Order: order/flow

number orderAmount: Order.amount

state OrderFlow:
  watch(Order):
  persist(Order.userId):
  waiting:
    Order:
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
