INSERT INTO orders (user_id) VALUES (?)
