# 注文ごとに effector プラグイン（jp.co.allatia.sample）を呼ぶ（namespace: notice）
event Order:
  userId: string
  amount: number

effector Notice:
  user: string
  doubled: number

effector Broken:
  user: string

effect Notice as NoticeOrder:
  watch(Order):
  user: Order.userId
  doubled: Order.amount * 2

effect Broken:
  watch(Order):
  user: Order.userId
