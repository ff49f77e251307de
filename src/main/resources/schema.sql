-- Tables for the columns that the platform's SQL reads and writes. The key column comes first:
-- inserts read the generated key from the first column returned.

CREATE TABLE profound_user (
	user_key bigserial PRIMARY KEY,
	created_on timestamp,
	created_by bigint,
	correspondence_email_address text,
	first_name text,
	last_name text,
	name text,
	last_seen timestamp,
	facebook_id text,
	google_id text,
	linkedin_id text,
	twitter_id bigint,
	encrypted_password text
);

CREATE TABLE profound_user_email (
	user_key bigint NOT NULL,
	email_address text NOT NULL,
	validated_on timestamp
);

CREATE TABLE profound_user_role (
	user_key bigint NOT NULL,
	role text NOT NULL
);

CREATE TABLE profound_session (
	user_key bigint NOT NULL,
	token text NOT NULL
);

CREATE TABLE translation_item (
	id bigserial PRIMARY KEY,
	created_on timestamp,
	created_by bigint,
	locale text,
	name text,
	translated text,
	updated_on timestamp,
	updated_by bigint
);

CREATE TABLE merchant_account (
	id bigserial PRIMARY KEY,
	created_on timestamp,
	created_by bigint,
	name text,
	organization_key bigint,
	type text DEFAULT 'SPREEDLY',
	provider text,
	token text,
	third_party_vault boolean DEFAULT false,
	hidden boolean DEFAULT false
);

CREATE TABLE credit_card_transaction (
	id bigserial PRIMARY KEY,
	created_on timestamp,
	created_by bigint,
	state text,
	amount integer,
	organization_key bigint,
	recurring_schedule_key bigint,
	schedule_iteration integer,
	merchant_account_key bigint,
	token text,
	unique_id text,
	retained boolean,
	order_id bigint,
	description text,
	ref_authorize_returned_id text,
	authorize_started timestamp,
	authorize_completed timestamp,
	authorize_returned_id text,
	authorize_response text,
	capture_started timestamp,
	capture_completed timestamp,
	capture_returned_id text,
	capture_response text,
	vault_started timestamp,
	vault_completed timestamp,
	vault_returned_id text,
	vault_response text,
	credit_card_brand text,
	credit_card_number_masked text,
	expiration_month integer,
	expiration_year integer,
	result text,
	result_message text
);

CREATE TABLE recurring_schedule (
	id bigserial PRIMARY KEY,
	created_on timestamp,
	created_by bigint,
	order_id bigint,
	amount integer,
	payment_method_token text,
	merchant_account_id bigint,
	organization_id bigint,
	total_payments integer,
	completed_payments integer DEFAULT 0,
	suspended boolean DEFAULT false,
	interval_type text DEFAULT 'MONTHLY',
	interval_anniversary integer
);

CREATE TABLE recurring_schedule_log (
	id bigserial PRIMARY KEY,
	created_on timestamp,
	created_by bigint,
	interval_type text,
	date_started timestamp,
	date_completed timestamp,
	schedules_json text
);
