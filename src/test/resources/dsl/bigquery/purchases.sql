SELECT item, price FROM shop.purchases WHERE user_id = @user AND price >= @minimum
