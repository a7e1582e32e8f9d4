-- Sample master data for one shelter. It stands in for what the central server sends down to a
-- shelter's database. Load after db/schema.sql: psql -v ON_ERROR_STOP=1 -f stubs/master_data.sql
INSERT INTO opr.t_mtr_shelter (corridor_code_var, shelter_type_var, shelter_code_var, shelter_name_var, order_int)
VALUES ('1', 'BRT', 'H0101', 'BLOK M', 1);

INSERT INTO dms.t_mtr_terminal (terminal_code_var, terminal_name_var, terminal_type_id_int, direction_status_int,
    shelter_code_var, corridor_code_var)
VALUES ('101', 'GATE BLOK M 1', 1, 3, 'H0101', '1');

-- issuer 6 (Mega) is left out on purpose: its cards are refused NA
INSERT INTO sot.t_mtr_issuer (id_int, issuer_type_var, issuer_name_var, sam_slot_int, priority_number_int, read_boo) VALUES
    (1, 'BANK', 'DKI', 1, 1, true),
    (2, 'BANK', 'MANDIRI', 2, 2, false),
    (3, 'BANK', 'BRI', 3, 3, false),
    (4, 'BANK', 'BNI', 4, 4, false),
    (5, 'BANK', 'BCA', 1, 5, false),
    (7, 'TJ', 'TJ SINGLE SHIFT', 0, 7, true);

-- product 0 regular, 1 JakLingko, 2 single shift
INSERT INTO sot.t_mtr_card_type (id_int, issuer_id_int, card_type_var, product_id_int, jaklingko_boo) VALUES
    (1, 1, 'JAKCARD', 0, false),
    (2, 4, 'TAPCASH', 0, false),
    (3, 3, 'BRIZZI', 0, false),
    (4, 2, 'E-MONEY', 0, false),
    (5, 5, 'FLAZZ', 0, false),
    (6, 1, 'JAKLINGKO', 1, true),
    (9, 7, 'TJ CARD', 0, false),
    (10, 7, 'TJ SINGLE SHIFT', 2, false);

INSERT INTO opr.t_mtr_shift (id_int, shift_name_var, start_time_on_tim, end_time_on_tim) VALUES
    (1, 'SHIFT 1', '00:00:00', '23:59:59');

INSERT INTO opr.t_mtr_operating_parameters (operating_parameters_code_var, operating_parameters_value_var,
    operating_parameters_measure_var, operating_parameters_description_var, start_on_dtm, approved_by_var, approved_on_dtm) VALUES
    ('A', 'TRUE', '', 'deduct at gate in', '2020-01-01', 'admin', '2020-01-01'),
    ('J', '0', '', 'minimum balance', '2020-01-01', 'admin', '2020-01-01'),
    ('Z', 'FALSE', '', 'OMOT', '2020-01-01', 'admin', '2020-01-01'),
    ('A1', '5', 'minutes', 'interval gate in after gate in', '2020-01-01', 'admin', '2020-01-01'),
    ('A4', '5', 'minutes', 'JakLingko waiting time', '2020-01-01', 'admin', '2020-01-01'),
    ('A5', '5', 'minutes', 'free service waiting time', '2020-01-01', 'admin', '2020-01-01'),
    ('E', '180', 'minutes', 'JakLingko window time', '2020-01-01', 'admin', '2020-01-01'),
    ('B', 'TRUE', '', 'flat BRT fare', '2020-01-01', 'admin', '2020-01-01'),
    ('C', '3500', '', 'flat BRT fare', '2020-01-01', 'admin', '2020-01-01'),
    ('Y', '3500', '', 'JakLingko base fare', '2020-01-01', 'admin', '2020-01-01'),
    ('F', '10000', '', 'maximum JakLingko fare', '2020-01-01', 'admin', '2020-01-01');

INSERT INTO opr.t_mtr_fare_normal (start_time_on_tim, end_time_on_tim, fare_int) VALUES
    ('05:00:00', '07:00:00', 2000),
    ('07:00:00', '05:00:00', 3500);
