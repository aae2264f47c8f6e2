SELECT price * 2 FROM item_price WHERE code = ?
