# 注文イベントと買い物かご（namespace: order/flow）
export event Order:
  userId: string
  amount: number

export enum Size:
  L: large
  N: normal

export event Basket:
  due: date
  end: date
  size: Size
  items:
    - name: string
      qty: number
