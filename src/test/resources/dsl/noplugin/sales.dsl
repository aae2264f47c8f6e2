# read プラグインが無い（namespace: sales）
event Start:
  shop: string

read Missing as Gone:
  watch(Start):
  open(Start.shop):
  item: string
