SELECT price FROM item_price WHERE code = ?
