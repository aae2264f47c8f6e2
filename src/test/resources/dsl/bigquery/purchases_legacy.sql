SELECT item FROM [shop.purchases] WHERE user_id = @user
