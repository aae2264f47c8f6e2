SELECT price FROM no_such_table WHERE code = ?
