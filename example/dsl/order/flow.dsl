# 注文イベントと注文サイズ（namespace: order/flow）
export event Order:
  userId: string
  amount: number

# コード値: DSLでの名前
export enum Size:
  L: large
  N: normal
