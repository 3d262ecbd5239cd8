-- The app's schema: every table and view the app reads or writes, the foreign keys its embedded
-- selects use, and the rpc functions it calls. Re-runnable; no seed rows.
-- Ids are text (uuid strings); user ids are the ids of the sign-in stand-in's users.

CREATE SCHEMA IF NOT EXISTS auth;
-- The signed-in user of the current request (set by the backend replacement), null when anonymous.
CREATE OR REPLACE FUNCTION auth.uid() RETURNS text LANGUAGE sql STABLE AS
$$ SELECT nullif(current_setting('request.user_id', true), '') $$;

CREATE TABLE IF NOT EXISTS ak_users (
  id text PRIMARY KEY DEFAULT gen_random_uuid()::text,
  auth_id text DEFAULT auth.uid(),
  username text, email text, gender text, birthday text, bio text, avatar_url text,
  preferred_language text, role text DEFAULT 'consumer',
  school_id text, grade_id text, class_id text,
  height_cm numeric, weight_kg numeric,
  created_at timestamptz DEFAULT now(), updated_at timestamptz DEFAULT now()
);

CREATE TABLE IF NOT EXISTS ml_user_profiles (
  id text PRIMARY KEY DEFAULT gen_random_uuid()::text,
  user_id text UNIQUE, balance numeric DEFAULT 0, points int DEFAULT 0,
  created_at timestamptz DEFAULT now(), updated_at timestamptz DEFAULT now()
);

CREATE TABLE IF NOT EXISTS ml_shops (
  id text PRIMARY KEY DEFAULT gen_random_uuid()::text,
  merchant_id text UNIQUE NOT NULL,
  shop_name text, shop_logo text, shop_banner text, description text,
  contact_name text, contact_phone text,
  rating_avg numeric DEFAULT 0, total_sales int DEFAULT 0, product_count int DEFAULT 0, total_sales_count int DEFAULT 0,
  created_at timestamptz DEFAULT now()
);

CREATE TABLE IF NOT EXISTS ml_shop_follows (
  id text PRIMARY KEY DEFAULT gen_random_uuid()::text,
  user_id text, shop_id text, created_at timestamptz DEFAULT now()
);

CREATE TABLE IF NOT EXISTS ml_categories (
  id text PRIMARY KEY DEFAULT gen_random_uuid()::text,
  name text, icon text, icon_url text, description text, color text, slug text,
  parent_id text, level int DEFAULT 1, sort_order int DEFAULT 0,
  created_at timestamptz DEFAULT now()
);

CREATE TABLE IF NOT EXISTS ml_brands (
  id text PRIMARY KEY DEFAULT gen_random_uuid()::text,
  name text, logo_url text, description text, is_active boolean DEFAULT true,
  created_at timestamptz DEFAULT now()
);

CREATE TABLE IF NOT EXISTS ml_products (
  id text PRIMARY KEY DEFAULT gen_random_uuid()::text,
  name text, subtitle text, description text,
  category_id text, brand_id text, merchant_id text,
  base_price numeric DEFAULT 0, market_price numeric,
  main_image_url text, image_urls jsonb, attributes jsonb,
  total_stock int DEFAULT 0, sale_count int DEFAULT 0, status int DEFAULT 1,
  is_featured boolean DEFAULT false, is_new boolean DEFAULT false, is_hot boolean DEFAULT false,
  created_at timestamptz DEFAULT now(), updated_at timestamptz DEFAULT now()
);

CREATE OR REPLACE VIEW ml_products_detail_view AS
SELECT p.*, s.shop_name, b.name AS brand_name
FROM ml_products p
LEFT JOIN ml_shops s ON s.merchant_id = p.merchant_id
LEFT JOIN ml_brands b ON b.id = p.brand_id;

-- The products under the names the keyword and category recommendations filter on, so their ids are product ids.
CREATE OR REPLACE VIEW ml_product_info AS
SELECT p.*, p.name AS title, CASE WHEN p.status = 1 THEN 'published' ELSE 'offline' END AS state
FROM ml_products p;

CREATE TABLE IF NOT EXISTS ml_product_skus (
  id text PRIMARY KEY DEFAULT gen_random_uuid()::text,
  product_id text, sku_code text, specifications jsonb,
  price numeric, stock int DEFAULT 0, image_url text, status int DEFAULT 1,
  created_at timestamptz DEFAULT now()
);

CREATE TABLE IF NOT EXISTS ml_shopping_cart (
  id text PRIMARY KEY DEFAULT gen_random_uuid()::text,
  user_id text, product_id text, sku_id text, merchant_id text,
  quantity int DEFAULT 1, selected boolean DEFAULT true,
  created_at timestamptz DEFAULT now(), updated_at timestamptz DEFAULT now()
);

CREATE TABLE IF NOT EXISTS ml_user_addresses (
  id text PRIMARY KEY DEFAULT gen_random_uuid()::text,
  user_id text, receiver_name text, receiver_phone text,
  province text, city text, district text, address_detail text, postal_code text, label text,
  is_default boolean DEFAULT false,
  created_at timestamptz DEFAULT now(), updated_at timestamptz DEFAULT now()
);

-- order_id is the id again: the order-detail page filters on it.
CREATE TABLE IF NOT EXISTS ml_orders (
  id text PRIMARY KEY DEFAULT gen_random_uuid()::text,
  order_id text GENERATED ALWAYS AS (id) STORED,
  order_no text UNIQUE,
  user_id text,
  merchant_id text REFERENCES ml_shops (merchant_id),
  address_id text REFERENCES ml_user_addresses (id) ON DELETE SET NULL,
  shipping_address text,
  product_amount numeric DEFAULT 0, shipping_fee numeric DEFAULT 0, discount_amount numeric DEFAULT 0,
  total_amount numeric DEFAULT 0, paid_amount numeric DEFAULT 0,
  order_status int DEFAULT 1, payment_status int DEFAULT 1, shipping_status int DEFAULT 1,
  payment_method text, paid_at timestamptz, shipped_at timestamptz,
  delivered_at timestamptz, completed_at timestamptz, cancelled_at timestamptz, cancel_reason text,
  tracking_no text, carrier_name text,
  created_at timestamptz DEFAULT now(), updated_at timestamptz DEFAULT now()
);

-- createOrder keeps the chosen address as JSON text in shipping_address; its id links the address row
-- that the order-detail page embeds.
CREATE OR REPLACE FUNCTION ml_orders_link_address() RETURNS trigger LANGUAGE plpgsql AS $$
BEGIN
  IF NEW.address_id IS NULL AND NEW.shipping_address LIKE '{%' THEN
    SELECT a.id INTO NEW.address_id FROM ml_user_addresses a WHERE a.id = NEW.shipping_address::jsonb->>'id';
  END IF;
  RETURN NEW;
END $$;
DROP TRIGGER IF EXISTS ml_orders_link_address ON ml_orders;
CREATE TRIGGER ml_orders_link_address BEFORE INSERT ON ml_orders FOR EACH ROW EXECUTE FUNCTION ml_orders_link_address();

CREATE TABLE IF NOT EXISTS ml_order_items (
  id text PRIMARY KEY DEFAULT gen_random_uuid()::text,
  order_id text REFERENCES ml_orders (id) ON DELETE CASCADE,
  product_id text REFERENCES ml_products (id),
  sku_id text, product_name text, sku_name text, sku_snapshot text, specifications text,
  image_url text, product_image text,
  price numeric DEFAULT 0, quantity int DEFAULT 1, total_amount numeric DEFAULT 0,
  created_at timestamptz DEFAULT now()
);

-- status is text: the app writes 'deleted' and filters on numbers.
CREATE TABLE IF NOT EXISTS ml_refunds (
  id text PRIMARY KEY DEFAULT gen_random_uuid()::text,
  user_id text,
  order_id text REFERENCES ml_orders (id) ON DELETE CASCADE,
  refund_type int, refund_reason text, description text, refund_amount numeric,
  refund_images jsonb, status text DEFAULT '1',
  created_at timestamptz DEFAULT now(), updated_at timestamptz DEFAULT now()
);

CREATE TABLE IF NOT EXISTS ml_user_wallets (
  id text PRIMARY KEY DEFAULT gen_random_uuid()::text,
  user_id text UNIQUE NOT NULL, balance numeric NOT NULL DEFAULT 0,
  created_at timestamptz DEFAULT now(), updated_at timestamptz DEFAULT now()
);

CREATE TABLE IF NOT EXISTS ml_wallet_transactions (
  id text PRIMARY KEY DEFAULT gen_random_uuid()::text,
  user_id text, type text, amount numeric, balance_after numeric, description text,
  created_at timestamptz DEFAULT now()
);

CREATE TABLE IF NOT EXISTS ml_user_points (
  id text PRIMARY KEY DEFAULT gen_random_uuid()::text,
  user_id text UNIQUE NOT NULL, points int NOT NULL DEFAULT 0,
  updated_at timestamptz DEFAULT now()
);

CREATE TABLE IF NOT EXISTS ml_point_records (
  id text PRIMARY KEY DEFAULT gen_random_uuid()::text,
  user_id text, type text, points int, description text,
  created_at timestamptz DEFAULT now()
);

CREATE TABLE IF NOT EXISTS ml_user_red_packets (
  id text PRIMARY KEY DEFAULT gen_random_uuid()::text,
  user_id text, title text, amount numeric, status int DEFAULT 1, expire_at timestamptz,
  created_at timestamptz DEFAULT now()
);

CREATE TABLE IF NOT EXISTS ml_user_bank_cards (
  id text PRIMARY KEY DEFAULT gen_random_uuid()::text,
  user_id text, bank_name text, card_no text, card_type text, holder_name text,
  is_default boolean DEFAULT false,
  created_at timestamptz DEFAULT now()
);

CREATE TABLE IF NOT EXISTS ml_user_favorites (
  id text PRIMARY KEY DEFAULT gen_random_uuid()::text,
  user_id text, target_id text, target_type text,
  created_at timestamptz DEFAULT now()
);

CREATE TABLE IF NOT EXISTS ml_user_footprints (
  id text PRIMARY KEY DEFAULT gen_random_uuid()::text,
  user_id text, product_id text,
  created_at timestamptz DEFAULT now(), updated_at timestamptz DEFAULT now()
);

CREATE TABLE IF NOT EXISTS ml_coupon_templates (
  id text PRIMARY KEY DEFAULT gen_random_uuid()::text,
  merchant_id text, status int DEFAULT 1,
  name text, title text, description text,
  amount numeric, min_spend numeric, discount_value numeric, min_order_amount numeric,
  valid_from timestamptz, valid_to timestamptz, end_time timestamptz, valid_days int,
  created_at timestamptz DEFAULT now()
);

CREATE TABLE IF NOT EXISTS ml_user_coupons (
  id text PRIMARY KEY DEFAULT gen_random_uuid()::text,
  user_id text,
  template_id text REFERENCES ml_coupon_templates (id),
  merchant_id text, coupon_code text, status int DEFAULT 1, state text, is_read boolean DEFAULT false,
  coupon_source text, obtain_time timestamptz, received_at timestamptz, expire_at timestamptz,
  created_at timestamptz DEFAULT now()
);

CREATE TABLE IF NOT EXISTS ml_chat_messages (
  id text PRIMARY KEY DEFAULT gen_random_uuid()::text,
  session_id text, sender_id text, receiver_id text, content text, msg_type text DEFAULT 'text',
  is_read boolean DEFAULT false, is_from_user boolean DEFAULT true, extra_data text,
  created_at timestamptz DEFAULT now()
);

CREATE TABLE IF NOT EXISTS ml_chat_rooms (
  id text PRIMARY KEY DEFAULT gen_random_uuid()::text,
  user_id text, merchant_id text, shop_name text, shop_logo text,
  last_message text, last_message_at timestamptz, unread_count int DEFAULT 0, is_top boolean DEFAULT false,
  created_at timestamptz DEFAULT now(), updated_at timestamptz DEFAULT now()
);

CREATE TABLE IF NOT EXISTS ml_notifications (
  id text PRIMARY KEY DEFAULT gen_random_uuid()::text,
  user_id text, type text, title text, content text, icon_url text, link_url text,
  is_read boolean DEFAULT false, extra_data text,
  created_at timestamptz DEFAULT now()
);

CREATE TABLE IF NOT EXISTS ml_search_history (
  id text PRIMARY KEY DEFAULT gen_random_uuid()::text,
  user_id text, keyword text, result_count int,
  created_at timestamptz DEFAULT now()
);

CREATE TABLE IF NOT EXISTS ml_browse_history (
  id text PRIMARY KEY DEFAULT gen_random_uuid()::text,
  user_id text, product_id text, browse_duration numeric,
  created_at timestamptz DEFAULT now()
);

CREATE TABLE IF NOT EXISTS ml_product_reviews (
  id text PRIMARY KEY DEFAULT gen_random_uuid()::text,
  user_id text, order_id text, product_id text, rating int, content text, images jsonb,
  created_at timestamptz DEFAULT now()
);

CREATE TABLE IF NOT EXISTS ml_shop_reviews (
  id text PRIMARY KEY DEFAULT gen_random_uuid()::text,
  user_id text, order_id text, merchant_id text, rating int, content text,
  created_at timestamptz DEFAULT now()
);

-- One order per shop for the given products ({id, qty, price}); prices come from ml_products.
CREATE OR REPLACE FUNCTION create_orders_by_shop(p_user_id text, p_items jsonb, p_address_id text)
RETURNS json LANGUAGE plpgsql AS $$
DECLARE
  addr ml_user_addresses;
  shop record;
  new_id text;
  new_no text;
  orders json[] := '{}';
  grand numeric := 0;
BEGIN
  IF p_items IS NULL OR jsonb_array_length(p_items) = 0 THEN
    RETURN json_build_object('success', false, 'message', '没有商品');
  END IF;
  IF EXISTS (SELECT 1 FROM jsonb_array_elements(p_items) i
             WHERE NOT EXISTS (SELECT 1 FROM ml_products p WHERE p.id = i->>'id')) THEN
    RETURN json_build_object('success', false, 'message', '商品不存在');
  END IF;
  SELECT * INTO addr FROM ml_user_addresses WHERE id = p_address_id AND user_id = p_user_id;
  FOR shop IN
    SELECT p.merchant_id, sum(p.base_price * (i->>'qty')::int) AS amount
    FROM jsonb_array_elements(p_items) i JOIN ml_products p ON p.id = i->>'id'
    GROUP BY p.merchant_id
  LOOP
    new_no := 'ML' || (extract(epoch FROM clock_timestamp()) * 1000)::bigint || lpad((random() * 1000)::int::text, 4, '0');
    INSERT INTO ml_orders (user_id, merchant_id, order_no, address_id, shipping_address,
                           product_amount, total_amount)
    VALUES (p_user_id, shop.merchant_id, new_no, addr.id, CASE WHEN addr.id IS NULL THEN '{}' ELSE row_to_json(addr)::text END,
            shop.amount, shop.amount)
    RETURNING id INTO new_id;
    INSERT INTO ml_order_items (order_id, product_id, product_name, image_url, price, quantity, total_amount)
    SELECT new_id, p.id, p.name, p.main_image_url, p.base_price, (i->>'qty')::int, p.base_price * (i->>'qty')::int
    FROM jsonb_array_elements(p_items) i JOIN ml_products p ON p.id = i->>'id'
    WHERE p.merchant_id IS NOT DISTINCT FROM shop.merchant_id;
    orders := orders || json_build_object('order_id', new_id, 'order_no', new_no,
                                          'merchant_id', shop.merchant_id, 'total_amount', shop.amount);
    grand := grand + shop.amount;
  END LOOP;
  RETURN json_build_object('success', true, 'orders', array_to_json(orders), 'total_amount', grand);
END $$;

CREATE OR REPLACE FUNCTION recharge_wallet(p_user_id text, p_amount numeric)
RETURNS json LANGUAGE plpgsql AS $$
DECLARE b numeric;
BEGIN
  IF p_amount IS NULL OR p_amount <= 0 THEN
    RETURN json_build_object('success', false, 'message', '金额无效');
  END IF;
  INSERT INTO ml_user_wallets (user_id, balance) VALUES (p_user_id, p_amount)
  ON CONFLICT (user_id) DO UPDATE SET balance = ml_user_wallets.balance + EXCLUDED.balance, updated_at = now()
  RETURNING balance INTO b;
  INSERT INTO ml_wallet_transactions (user_id, type, amount, balance_after, description)
  VALUES (p_user_id, 'recharge', p_amount, b, '余额充值');
  RETURN json_build_object('success', true, 'balance', b);
END $$;

CREATE OR REPLACE FUNCTION withdraw_wallet(p_user_id text, p_amount numeric)
RETURNS json LANGUAGE plpgsql AS $$
DECLARE b numeric;
BEGIN
  IF p_amount IS NULL OR p_amount <= 0 THEN
    RETURN json_build_object('success', false, 'message', '金额无效');
  END IF;
  UPDATE ml_user_wallets SET balance = balance - p_amount, updated_at = now()
  WHERE user_id = p_user_id AND balance >= p_amount
  RETURNING balance INTO b;
  IF NOT FOUND THEN
    RETURN json_build_object('success', false, 'message', '余额不足');
  END IF;
  INSERT INTO ml_wallet_transactions (user_id, type, amount, balance_after, description)
  VALUES (p_user_id, 'withdraw', p_amount, b, '余额提现');
  RETURN json_build_object('success', true, 'balance', b);
END $$;

-- The order-detail page's calls: the signed-in user's own order, in the status the page shows
-- the button for (1 pending payment, 2 paid, 3 shipped).
CREATE OR REPLACE FUNCTION "cancelOrder"("orderId" text, reason text)
RETURNS json LANGUAGE plpgsql AS $$
BEGIN
  UPDATE ml_orders SET order_status = 5, cancel_reason = reason, cancelled_at = now(), updated_at = now()
  WHERE id = "orderId" AND user_id = auth.uid() AND order_status = 1;
  IF NOT FOUND THEN
    RETURN json_build_object('success', false, 'message', '订单不存在或不可取消');
  END IF;
  RETURN json_build_object('success', true, 'message', '订单已取消');
END $$;

CREATE OR REPLACE FUNCTION "remindDelivery"(order_id text)
RETURNS json LANGUAGE plpgsql AS $$
BEGIN
  INSERT INTO ml_notifications (user_id, type, title, content)
  SELECT o.merchant_id, 'order', '买家提醒发货', '订单 ' || o.order_no || ' 的买家提醒您尽快发货'
  FROM ml_orders o WHERE o.id = $1 AND o.user_id = auth.uid() AND o.order_status = 2;
  IF NOT FOUND THEN
    RETURN json_build_object('success', false, 'message', '订单不存在或不在待发货状态');
  END IF;
  RETURN json_build_object('success', true);
END $$;

CREATE OR REPLACE FUNCTION "confirmReceipt"("orderId" text)
RETURNS json LANGUAGE plpgsql AS $$
DECLARE t timestamptz;
BEGIN
  UPDATE ml_orders SET order_status = 4, shipping_status = 3, delivered_at = coalesce(delivered_at, now()),
         completed_at = now(), updated_at = now()
  WHERE id = "orderId" AND user_id = auth.uid() AND order_status = 3
  RETURNING completed_at INTO t;
  IF NOT FOUND THEN
    RETURN json_build_object('success', false, 'message', '订单不存在或不在待收货状态');
  END IF;
  RETURN json_build_object('success', true, 'timestamp', to_char(t AT TIME ZONE 'UTC', 'YYYY-MM-DD"T"HH24:MI:SS.MS"Z"'));
END $$;
