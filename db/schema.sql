-- The gate's local PostgreSQL database: the master data tables and the transaction table that
-- class_access_db reads, and the stored functions that it calls.
-- Load into an empty database: psql -v ON_ERROR_STOP=1 -f db/schema.sql
CREATE SCHEMA dms;
CREATE SCHEMA ctm;
CREATE SCHEMA opr;
CREATE SCHEMA sot;

CREATE TABLE opr.t_mtr_shelter (
    id_seq serial PRIMARY KEY,
    corridor_code_var varchar(10),
    shelter_type_var varchar(20),
    shelter_code_var varchar(20) NOT NULL,
    shelter_name_var varchar(100),
    latitude_flo real,
    longitude_flo real,
    status_int integer NOT NULL DEFAULT 1,
    created_by_var varchar(50),
    created_on_dtm timestamp DEFAULT now(),
    updated_by_var varchar(50),
    updated_on_dtm timestamp,
    ip_address_var varchar(50),
    order_int integer,
    update_seq integer DEFAULT 0
);

CREATE TABLE dms.t_mtr_terminal (
    id_seq serial PRIMARY KEY,
    terminal_code_var varchar(20) NOT NULL,
    terminal_name_var varchar(100),
    terminal_type_id_int integer,
    ip_address_var varchar(50),
    mac_address_1_var varchar(50),
    mac_address_2_var varchar(50),
    created_by_var varchar(50),
    created_on_dtm timestamp DEFAULT now(),
    updated_by_var varchar(50),
    updated_on_dtm timestamp,
    status_int integer NOT NULL DEFAULT 1,
    config_jsn json,
    port_reader_in_var varchar(200),
    port_reader_out_var varchar(200),
    direction_status_int integer NOT NULL DEFAULT 3,
    sam_type_id_int integer,
    shelter_code_var varchar(20),
    corridor_code_var varchar(10),
    key_var varchar(100),
    controller_port_var varchar(200),
    controller_type_id_int integer,
    update_seq integer DEFAULT 0
);

CREATE TABLE sot.t_mtr_issuer (
    id_int integer PRIMARY KEY,
    issuer_type_var varchar(20),
    issuer_name_var varchar(50),
    status_int integer NOT NULL DEFAULT 1,
    created_by_var varchar(50),
    created_on_dtm timestamp DEFAULT now(),
    updated_by_var varchar(50),
    updated_on_dtm timestamp,
    sam_slot_int integer,
    deduct_zero_boo boolean NOT NULL DEFAULT false,
    priority_number_int integer,
    read_boo boolean NOT NULL DEFAULT false,
    validate_boo boolean NOT NULL DEFAULT true,
    id_seq serial,
    update_seq integer DEFAULT 0
);

CREATE TABLE sot.t_mtr_card_type (
    id_int integer PRIMARY KEY,
    issuer_id_int integer NOT NULL,
    card_type_var varchar(50),
    card_type_description_var varchar(100),
    jaklingko_boo boolean NOT NULL DEFAULT false,
    created_by_var varchar(50),
    created_on_dtm timestamp DEFAULT now(),
    updated_by_var varchar(50),
    updated_on_dtm timestamp,
    status_int integer NOT NULL DEFAULT 1,
    commercial_status_id_int integer,
    active_boo boolean NOT NULL DEFAULT true,
    product_id_int integer NOT NULL DEFAULT 0,
    id_seq serial,
    update_seq integer DEFAULT 0
);

CREATE TABLE sot.t_mtr_interop (
    interop_id_int integer PRIMARY KEY,
    interop_code_var varchar(20),
    interop_description_var varchar(100),
    status_combo_boo boolean NOT NULL DEFAULT false,
    status_int integer NOT NULL DEFAULT 1,
    created_by_var varchar(50),
    created_on_dtm timestamp DEFAULT now(),
    updated_by_var varchar(50),
    updated_on_dtm timestamp,
    id_seq serial,
    update_seq integer DEFAULT 0
);

CREATE TABLE opr.t_mtr_shift (
    id_int integer PRIMARY KEY,
    shift_name_var varchar(50),
    shift_description_var varchar(100),
    start_time_on_tim time NOT NULL,
    end_time_on_tim time NOT NULL,
    overnight_status_boo boolean NOT NULL DEFAULT false,
    created_by_var varchar(50),
    created_on_dtm timestamp DEFAULT now(),
    updated_by_var varchar(50),
    updated_on_dtm timestamp,
    status_int integer NOT NULL DEFAULT 1
);

-- type_fare_custom_id_int: 1 adds value_int to the fare, 2 takes it off; day_id_int: 0 Sunday .. 6 Saturday
CREATE TABLE opr.t_mtr_fare_custom (
    id_seq serial PRIMARY KEY,
    type_fare_custom_id_int integer NOT NULL,
    fare_custom_description_var varchar(100),
    day_id_int integer NOT NULL,
    start_on_tme time NOT NULL,
    end_on_tme time NOT NULL,
    value_int integer NOT NULL,
    start_on_dtm timestamp,
    end_on_dtm timestamp,
    created_by_var varchar(50),
    created_on_dtm timestamp DEFAULT now(),
    updated_by_var varchar(50),
    updated_on_dtm timestamp,
    approved_by_var varchar(50),
    approved_on_dtm timestamp,
    status_int integer NOT NULL DEFAULT 1,
    update_seq integer DEFAULT 0,
    approved_end_by_var varchar(50),
    approved_end_on_dtm timestamp
);

-- discount_methods_id_int: 1 fixed fare, 2 amount off, 3 percent off; promo_scope_id_int: 1 all, 2 corridors, 3 shelters
CREATE TABLE opr.t_mtr_promo (
    id_seq serial PRIMARY KEY,
    card_type_id_int integer NOT NULL,
    promo_name_var varchar(100),
    promo_description_var varchar(200),
    promo_scope_id_int integer NOT NULL DEFAULT 1,
    promo_scope_detail_id_int integer,
    pan_boo boolean NOT NULL DEFAULT false,
    pan_config_jsn json,
    counter_boo boolean NOT NULL DEFAULT false,
    counter_value_int integer,
    promo_base_time_id_int integer,
    discount_methods_id_int integer NOT NULL,
    discount_value_int integer NOT NULL,
    start_on_dtm timestamp NOT NULL,
    end_on_dtm timestamp NOT NULL,
    created_by_var varchar(50),
    created_on_dtm timestamp DEFAULT now(),
    updated_by_var varchar(50),
    updated_on_dtm timestamp,
    approved_by_var varchar(50),
    approved_on_dtm timestamp,
    status_int integer NOT NULL DEFAULT 1,
    ticket_type_id_int integer,
    promo_scope_detail_jsn json,
    update_seq integer DEFAULT 0
);

CREATE TABLE opr.t_mtr_operating_parameters (
    id_seq serial PRIMARY KEY,
    operating_parameters_code_var varchar(10) NOT NULL,
    operating_parameters_value_var varchar(100) NOT NULL,
    operating_parameters_measure_var varchar(20) NOT NULL DEFAULT '',
    operating_parameters_description_var varchar(200),
    start_on_dtm timestamp NOT NULL,
    end_on_dtm timestamp,
    created_by_var varchar(50),
    created_on_dtm timestamp DEFAULT now(),
    updated_by_var varchar(50),
    updated_on_dtm timestamp,
    approved_by_var varchar(50),
    approved_on_dtm timestamp,
    status_int integer NOT NULL DEFAULT 1,
    update_seq integer DEFAULT 0
);

-- normal fare periods; a period whose end is before its start runs over midnight
CREATE TABLE opr.t_mtr_fare_normal (
    id_seq serial PRIMARY KEY,
    start_time_on_tim time NOT NULL,
    end_time_on_tim time NOT NULL,
    fare_int integer NOT NULL,
    status_int integer NOT NULL DEFAULT 1
);

-- one row per gate transaction; gate-in rows have no gate_out_on_dtm
CREATE TABLE ctm.t_trx_gate (
    id_seq bigserial PRIMARY KEY,
    shelter_code_var varchar(20),
    terminal_code_var varchar(20),
    gate_in_on_dtm timestamp,
    gate_out_on_dtm timestamp,
    terminal_code_gate_in_var varchar(20),
    shelter_code_gate_out_var varchar(20),
    shelter_code_before_var varchar(20),
    terminal_code_before_var varchar(20),
    trx_before_on_dtm timestamp,
    card_number_var varchar(30),
    card_type_id_int integer,
    interop_id_int integer,
    minimum_balance_int integer,
    balance_before_int integer,
    normal_fare_int integer,
    fare_int integer,
    balance_after_int integer,
    mid_var varchar(50),
    tid_var varchar(50),
    transcode_var varchar(200),
    deduct_gate_in_boo boolean,
    jaklingko_first_gate_in_on_dtm timestamp,
    jaklingko_fare_accumulation_int integer,
    journey_counter_int integer,
    expire_on_dtm timestamp,
    status_var varchar(2),
    desc_var varchar(10),
    promo_id_int integer,
    deduct_boo boolean,
    reset_first_gate_in_boo boolean,
    free_service_boo boolean NOT NULL DEFAULT false,
    process_time_int integer,
    sync_boo boolean NOT NULL DEFAULT false,
    created_on_dtm timestamp DEFAULT now()
);

CREATE FUNCTION dms.sp_terminal_info(p_terminal_code_var text)
RETURNS TABLE(status_var text, terminal_name_var text, shelter_code_var text, corridor_code_var text, direction_status_int integer)
LANGUAGE sql STABLE AS $$
    SELECT 'S'::text, t.terminal_name_var::text, t.shelter_code_var::text, t.corridor_code_var::text, t.direction_status_int
    FROM dms.t_mtr_terminal t
    WHERE t.terminal_code_var = p_terminal_code_var AND t.status_int = 1
    LIMIT 1
$$;

-- value of the approved operating parameter in force now
CREATE FUNCTION opr.fn_operating_parameter(p_code_var text) RETURNS text
LANGUAGE sql STABLE AS $$
    SELECT p.operating_parameters_value_var::text
    FROM opr.t_mtr_operating_parameters p
    WHERE p.operating_parameters_code_var = p_code_var AND p.status_int = 1
      AND p.approved_on_dtm IS NOT NULL AND p.start_on_dtm <= now()
      AND (p.end_on_dtm IS NULL OR p.end_on_dtm > now())
    ORDER BY p.start_on_dtm DESC
    LIMIT 1
$$;

CREATE FUNCTION opr.sp_sp_get_fare_normal(p_on_dtm timestamp)
RETURNS TABLE(start_time_on_tim time, end_time_on_tim time, fare_int integer)
LANGUAGE sql STABLE AS $$
    SELECT f.start_time_on_tim, f.end_time_on_tim, f.fare_int
    FROM opr.t_mtr_fare_normal f
    WHERE f.status_int = 1
    ORDER BY f.start_time_on_tim
$$;

CREATE FUNCTION opr.sp_check_read_card()
RETURNS TABLE(issuer_id_int integer, read_boo boolean, validate_boo boolean)
LANGUAGE sql STABLE AS $$
    SELECT i.id_int, i.read_boo, i.validate_boo FROM sot.t_mtr_issuer i WHERE i.status_int = 1 ORDER BY i.id_int
$$;

CREATE FUNCTION ctm.fn_shelter_of_terminal(p_terminal_code_var text) RETURNS text
LANGUAGE sql STABLE AS $$
    SELECT t.shelter_code_var::text FROM dms.t_mtr_terminal t WHERE t.terminal_code_var = p_terminal_code_var LIMIT 1
$$;

-- the rules shared by the gate-in and gate-out checks (operating parameters A deduct at gate in,
-- J minimum balance, B flat BRT fare, C flat fare)
CREATE FUNCTION ctm.fn_check_gate(p_gate_out_boo boolean, p_on_dtm timestamp, p_issuer_id_int integer,
    p_product_id_int integer, p_card_number_var text, p_balance_int integer, p_transaction_type_id_int integer,
    p_readable_boo boolean,
    OUT o_card_type_id_int integer, OUT o_deduct_gate_in_boo boolean, OUT o_deduct_boo boolean, OUT o_write_boo boolean,
    OUT o_minimum_balance_int integer, OUT o_fare_int integer, OUT o_status_var text, OUT o_desc_var text)
LANGUAGE plpgsql STABLE AS $$
DECLARE
    v_fare_int integer;
    v_time time := p_on_dtm::time;
BEGIN
    o_deduct_gate_in_boo := upper(coalesce(opr.fn_operating_parameter('A'), 'TRUE')) = 'TRUE';
    o_minimum_balance_int := coalesce(opr.fn_operating_parameter('J'), '0')::integer;
    o_deduct_boo := false;
    o_write_boo := false;
    o_fare_int := 0;
    o_status_var := 'F';
    SELECT c.id_int INTO o_card_type_id_int FROM sot.t_mtr_card_type c
    WHERE c.issuer_id_int = p_issuer_id_int AND c.product_id_int = coalesce(p_product_id_int, 0) AND c.status_int = 1
    ORDER BY c.id_int LIMIT 1;
    o_card_type_id_int := coalesce(o_card_type_id_int, 0);

    IF NOT EXISTS (SELECT 1 FROM sot.t_mtr_issuer i WHERE i.id_int = p_issuer_id_int AND i.status_int = 1) THEN
        o_desc_var := 'NA';
        RETURN;
    ELSIF coalesce(p_card_number_var, '') = '' OR o_card_type_id_int = 0 THEN
        o_desc_var := 'ID';
        RETURN;
    ELSIF p_gate_out_boo AND p_readable_boo AND p_product_id_int <> 0 AND coalesce(p_transaction_type_id_int, 0) <> 1 THEN
        o_desc_var := 'NI';
        RETURN;
    END IF;

    IF upper(coalesce(opr.fn_operating_parameter('B'), 'FALSE')) = 'TRUE' THEN
        v_fare_int := opr.fn_operating_parameter('C')::integer;
    ELSE
        SELECT f.fare_int INTO v_fare_int FROM opr.sp_sp_get_fare_normal(p_on_dtm) f
        WHERE (f.start_time_on_tim <= f.end_time_on_tim AND v_time >= f.start_time_on_tim AND v_time < f.end_time_on_tim)
           OR (f.start_time_on_tim > f.end_time_on_tim AND (v_time >= f.start_time_on_tim OR v_time < f.end_time_on_tim))
        LIMIT 1;
    END IF;

    IF p_gate_out_boo = o_deduct_gate_in_boo THEN
        o_desc_var := '';
    ELSIF p_balance_int < coalesce(v_fare_int, 0) OR p_balance_int < o_minimum_balance_int THEN
        o_desc_var := 'LB';
        RETURN;
    ELSE
        o_fare_int := coalesce(v_fare_int, 0);
        o_deduct_boo := o_fare_int <> 0;
        o_desc_var := '';
    END IF;
    o_status_var := 'S';
    o_write_boo := coalesce(p_readable_boo, false);
END
$$;

CREATE FUNCTION ctm.sp_check_gate_in(p_terminal_code_gate_in_var text, p_gate_in_on_dtm timestamp,
    p_issuer_id_int integer, p_interop_id_int integer, p_product_id_int integer, p_expire_on_dtm timestamp,
    p_terminal_code_gate_in_before_var text, p_terminal_code_gate_out_before_var text, p_trx_before_on_dtm timestamp,
    p_card_number_var text, p_balance_int integer, p_card_type_id_int integer, p_transaction_type_id_int integer,
    p_terminal_id_var text, p_armada_id_var text, p_jaklingko_first_gate_in_on_dtm timestamp,
    p_jaklingko_fare_accumulation_int integer, p_jaklingko_custommer_id_var text, p_journey_counter_before_int integer,
    p_journey_date_special_event_dtm timestamp, p_single_card_shift_id_int integer,
    p_single_card_shelter_code_var text, p_readable_boo boolean)
RETURNS TABLE(card_type_id_int integer, deduct_gate_in_boo boolean, deduct_boo boolean, write_boo boolean,
    shelter_code_gate_in_var text, shelter_code_gate_in_before_var text, minimum_balance_int integer,
    normal_fare_int integer, fare_int integer, promo_id_int integer, reset_first_gate_in_boo boolean,
    journey_counter_int integer, status_var text, desc_var text, desc_notifications_var text,
    jaklingko_fare_accumulation_int integer, free_service_boo boolean)
LANGUAGE sql STABLE AS $$
    SELECT c.o_card_type_id_int, c.o_deduct_gate_in_boo, c.o_deduct_boo, c.o_write_boo,
        coalesce(ctm.fn_shelter_of_terminal(p_terminal_code_gate_in_var), ''),
        coalesce(ctm.fn_shelter_of_terminal(p_terminal_code_gate_in_before_var), ''),
        c.o_minimum_balance_int, c.o_fare_int, c.o_fare_int, 0, false, coalesce(p_journey_counter_before_int, 0),
        c.o_status_var, c.o_desc_var, '', coalesce(p_jaklingko_fare_accumulation_int, 0), false
    FROM ctm.fn_check_gate(false, p_gate_in_on_dtm, p_issuer_id_int, p_product_id_int, p_card_number_var,
        p_balance_int, p_transaction_type_id_int, p_readable_boo) c
$$;

CREATE FUNCTION ctm.sp_check_gate_out(p_terminal_code_gate_out_var text, p_gate_out_on_dtm timestamp,
    p_issuer_id_int integer, p_interop_id_int integer, p_product_id_int integer, p_expire_on_dtm timestamp,
    p_terminal_code_gate_in_before_var text, p_terminal_code_gate_out_before_var text, p_trx_before_on_dtm timestamp,
    p_card_number_var text, p_balance_int integer, p_card_type_id_int integer, p_transaction_type_id_int integer,
    p_terminal_id_var text, p_armada_id_var text, p_jaklingko_first_gate_in_on_dtm timestamp,
    p_jaklingko_fare_accumulation_int integer, p_jaklingko_custommer_id_var text, p_journey_counter_before_int integer,
    p_journey_date_special_event_dtm timestamp, p_single_card_shift_id_int integer,
    p_single_card_shelter_code_var text, p_readable_boo boolean)
RETURNS TABLE(card_type_id_int integer, deduct_gate_in_boo boolean, deduct_boo boolean, write_boo boolean,
    shelter_code_gate_in_var text, shelter_code_gate_out_var text, shelter_code_gate_out_before_var text,
    minimum_balance_int integer, normal_fare_int integer, fare_int integer, promo_id_int integer,
    reset_first_gate_in_boo boolean, journey_counter_int integer, status_var text, desc_var text,
    desc_notifications_var text, jaklingko_fare_accumulation_int integer, free_service_boo boolean)
LANGUAGE sql STABLE AS $$
    SELECT c.o_card_type_id_int, c.o_deduct_gate_in_boo, c.o_deduct_boo, c.o_write_boo,
        coalesce(ctm.fn_shelter_of_terminal(p_terminal_code_gate_in_before_var), ''),
        coalesce(ctm.fn_shelter_of_terminal(p_terminal_code_gate_out_var), ''),
        coalesce(ctm.fn_shelter_of_terminal(p_terminal_code_gate_out_before_var), ''),
        c.o_minimum_balance_int, c.o_fare_int, c.o_fare_int, 0, false, coalesce(p_journey_counter_before_int, 0),
        c.o_status_var, c.o_desc_var, '', coalesce(p_jaklingko_fare_accumulation_int, 0), false
    FROM ctm.fn_check_gate(true, p_gate_out_on_dtm, p_issuer_id_int, p_product_id_int, p_card_number_var,
        p_balance_int, p_transaction_type_id_int, p_readable_boo) c
$$;

CREATE FUNCTION ctm.sp_trx_gate_in(p_shelter_code_var text, p_terminal_code_var text, p_gate_in_on_dtm timestamp,
    p_shelter_code_before_var text, p_terminal_code_before_var text, p_trx_before_on_dtm timestamp,
    p_card_number_var text, p_card_type_id_int integer, p_interop_id_int integer, p_minimum_balance_int integer,
    p_balance_before_int integer, p_normal_fare_int integer, p_fare_int integer, p_balance_after_int integer,
    p_mid_var text, p_tid_var text, p_transcode_var text, p_deduct_gate_in_boo boolean,
    p_jaklingko_first_gate_in_on_dtm timestamp, p_jaklingko_fare_accumulation_int integer,
    p_journey_counter_int integer, p_expire_on_dtm timestamp, p_status_var text, p_desc_var text,
    p_promo_id_int integer, p_deduct_boo boolean, p_reset_first_gate_in_boo boolean, p_free_service_boo boolean,
    p_process_time_int integer)
RETURNS bigint LANGUAGE sql AS $$
    INSERT INTO ctm.t_trx_gate (shelter_code_var, terminal_code_var, gate_in_on_dtm, terminal_code_gate_in_var,
        shelter_code_before_var, terminal_code_before_var, trx_before_on_dtm, card_number_var, card_type_id_int,
        interop_id_int, minimum_balance_int, balance_before_int, normal_fare_int, fare_int, balance_after_int,
        mid_var, tid_var, transcode_var, deduct_gate_in_boo, jaklingko_first_gate_in_on_dtm,
        jaklingko_fare_accumulation_int, journey_counter_int, expire_on_dtm, status_var, desc_var, promo_id_int,
        deduct_boo, reset_first_gate_in_boo, free_service_boo, process_time_int)
    VALUES (p_shelter_code_var, p_terminal_code_var, p_gate_in_on_dtm, p_terminal_code_var,
        p_shelter_code_before_var, p_terminal_code_before_var, p_trx_before_on_dtm, p_card_number_var,
        p_card_type_id_int, p_interop_id_int, p_minimum_balance_int, p_balance_before_int, p_normal_fare_int,
        p_fare_int, p_balance_after_int, p_mid_var, p_tid_var, p_transcode_var, p_deduct_gate_in_boo,
        p_jaklingko_first_gate_in_on_dtm, p_jaklingko_fare_accumulation_int, p_journey_counter_int, p_expire_on_dtm,
        p_status_var, p_desc_var, p_promo_id_int, p_deduct_boo, p_reset_first_gate_in_boo,
        coalesce(p_free_service_boo, false), p_process_time_int)
    RETURNING id_seq
$$;

CREATE FUNCTION ctm.sp_trx_gate_out(p_shelter_code_var text, p_terminal_code_gate_in_var text,
    p_gate_in_on_dtm timestamp, p_shelter_code_gate_out_var text, p_terminal_code_var text,
    p_gate_out_on_dtm timestamp, p_shelter_code_before_var text, p_terminal_code_before_var text,
    p_trx_before_on_dtm timestamp, p_card_number_var text, p_card_type_id_int integer, p_interop_id_int integer,
    p_minimum_balance_int integer, p_balance_before_int integer, p_normal_fare_int integer, p_fare_int integer,
    p_balance_after_int integer, p_mid_var text, p_tid_var text, p_transcode_var text,
    p_deduct_gate_in_boo boolean, p_jaklingko_first_gate_in_on_dtm timestamp,
    p_jaklingko_fare_accumulation_int integer, p_journey_counter_int integer, p_expire_on_dtm timestamp,
    p_status_var text, p_desc_var text, p_promo_id_int integer, p_deduct_boo boolean,
    p_reset_first_gate_in_boo boolean, p_free_service_boo boolean, p_process_time_int integer)
RETURNS bigint LANGUAGE sql AS $$
    INSERT INTO ctm.t_trx_gate (shelter_code_var, terminal_code_var, gate_in_on_dtm, gate_out_on_dtm,
        terminal_code_gate_in_var, shelter_code_gate_out_var, shelter_code_before_var, terminal_code_before_var,
        trx_before_on_dtm, card_number_var, card_type_id_int, interop_id_int, minimum_balance_int,
        balance_before_int, normal_fare_int, fare_int, balance_after_int, mid_var, tid_var, transcode_var,
        deduct_gate_in_boo, jaklingko_first_gate_in_on_dtm, jaklingko_fare_accumulation_int, journey_counter_int,
        expire_on_dtm, status_var, desc_var, promo_id_int, deduct_boo, reset_first_gate_in_boo, free_service_boo,
        process_time_int)
    VALUES (p_shelter_code_var, p_terminal_code_var, p_gate_in_on_dtm, p_gate_out_on_dtm,
        p_terminal_code_gate_in_var, p_shelter_code_gate_out_var, p_shelter_code_before_var,
        p_terminal_code_before_var, p_trx_before_on_dtm, p_card_number_var, p_card_type_id_int, p_interop_id_int,
        p_minimum_balance_int, p_balance_before_int, p_normal_fare_int, p_fare_int, p_balance_after_int, p_mid_var,
        p_tid_var, p_transcode_var, p_deduct_gate_in_boo, p_jaklingko_first_gate_in_on_dtm,
        p_jaklingko_fare_accumulation_int, p_journey_counter_int, p_expire_on_dtm, p_status_var, p_desc_var,
        p_promo_id_int, p_deduct_boo, p_reset_first_gate_in_boo, coalesce(p_free_service_boo, false),
        p_process_time_int)
    RETURNING id_seq
$$;

-- today's successful transactions: reguler (fare not below the normal fare), ekonomi (below it),
-- free service; the _sync_ counters count those already sent to the central server
CREATE FUNCTION opr.sp_get_display_lcd()
RETURNS TABLE(success_in_reguler_int integer, success_in_ekonomi_int integer, success_in_free_service_int integer,
    success_in_reguler_sync_int integer, success_in_ekonomi_sync_int integer, success_in_free_service_sync_int integer,
    success_out_reguler_int integer, success_out_ekonomi_int integer, success_out_free_service_int integer,
    success_out_reguler_sync_int integer, success_out_ekonomi_sync_int integer, success_out_free_service_sync_int integer)
LANGUAGE sql STABLE AS $$
    WITH t AS (
        SELECT g.gate_out_on_dtm IS NULL AS in_boo, g.sync_boo, g.free_service_boo,
            NOT g.free_service_boo AND coalesce(g.fare_int, 0) >= coalesce(g.normal_fare_int, 0) AS reguler_boo,
            NOT g.free_service_boo AND coalesce(g.fare_int, 0) < coalesce(g.normal_fare_int, 0) AS ekonomi_boo
        FROM ctm.t_trx_gate g
        WHERE g.status_var = 'S' AND coalesce(g.gate_out_on_dtm, g.gate_in_on_dtm)::date = CURRENT_DATE
    )
    SELECT count(*) FILTER (WHERE in_boo AND reguler_boo)::integer,
        count(*) FILTER (WHERE in_boo AND ekonomi_boo)::integer,
        count(*) FILTER (WHERE in_boo AND free_service_boo)::integer,
        count(*) FILTER (WHERE in_boo AND reguler_boo AND sync_boo)::integer,
        count(*) FILTER (WHERE in_boo AND ekonomi_boo AND sync_boo)::integer,
        count(*) FILTER (WHERE in_boo AND free_service_boo AND sync_boo)::integer,
        count(*) FILTER (WHERE NOT in_boo AND reguler_boo)::integer,
        count(*) FILTER (WHERE NOT in_boo AND ekonomi_boo)::integer,
        count(*) FILTER (WHERE NOT in_boo AND free_service_boo)::integer,
        count(*) FILTER (WHERE NOT in_boo AND reguler_boo AND sync_boo)::integer,
        count(*) FILTER (WHERE NOT in_boo AND ekonomi_boo AND sync_boo)::integer,
        count(*) FILTER (WHERE NOT in_boo AND free_service_boo AND sync_boo)::integer
    FROM t
$$;
