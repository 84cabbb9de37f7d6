-- Sample data of the cash reports, on top of cash_funds.sql: more currencies, banks, countries, provinces and
-- cities, funds held in them, an older balance for the trend, and collected funds for the concentration report.
INSERT INTO bd_currency (id, number, name, sign) VALUES (1000, 'HKD', '港币', 'HK$'), (1001, 'EUR', '欧元', '€');
INSERT INTO bd_exrate (id, sourcecurrency, targetcurrency, rate, effectdate) VALUES
  (1002, 1000, 1, 0.9, '2026-01-01'), (1003, 1001, 1, 8, '2026-01-01');
INSERT INTO bd_bankcate (id, number, name) VALUES (1010, 'ICBC', '工商银行'), (1011, 'PBC', '中国人民银行'),
  (1012, 'HSBC', '汇丰银行'), (1013, 'GFC', '集团财务公司'), (1014, 'GSC', '集团结算中心');
INSERT INTO bd_country (id, number, name, threecountrycode) VALUES (1000001, 'CN', '中国', 'CHN'),
  (1020, 'US', '美国', 'USA'), (1021, 'HK', '中国香港', 'HKG');
INSERT INTO bd_admindivision (id, number, name) VALUES (1030, '110000', '北京市'), (1031, '310000', '上海市'),
  (1032, '440000', '广东省'), (1033, '440300', '深圳市'), (1034, 'NYC', '纽约');
UPDATE tda_cashfunds SET country = 1000001, province = 1030 WHERE id = 50;
UPDATE tda_cashfunds SET country = 1020 WHERE id = 51;
UPDATE tda_cashfunds SET country = 1000001, province = 1031 WHERE id IN (52, 53, 54);
INSERT INTO tda_cashfunds (id, company, account, bizdate, bankcate, finorgtype, isdomestic, isdomestic_fund, currency,
  fundtype, frate, valibalance, restrictedamt, isoffset, country, province) VALUES
  (1100, 2, 'A-2', '2026-06-30', 1010, '0', '1', '1', 1, 2, 2.0, 300, 0, '0', 1000001, 1032),
  (1101, 3, 'B-3', '2026-06-30', 1011, '0', '1', '1', 1, 0, 0, 500, 0, '0', 1000001, 1030),
  (1102, 2, 'A-3', '2026-06-30', 1012, '0', '0', '0', 1000, 4, 3.0, 100, 0, '0', 1021, NULL),
  (1103, 1, 'G-2', '2026-06-30', 1013, '3', '1', '1', 1, 5, 4.0, 200, 10, '0', 1000001, 1030),
  (1104, 1, 'G-3', '2026-06-30', 1014, '1', '1', NULL, 1001, 1, 1.0, 10, 0, '0', 1000001, 1031),
  (1105, 1, 'G-1', '2026-03-31', 30, '0', '1', '1', 1, 0, 0.35, 60, 10, '0', 1000001, 1030);
INSERT INTO tda_cashconcentration (id, company, account, bizdate, country, city, currency, collectamount,
  collectableamount, isoffset) VALUES
  (1200, 1, 'G-1', '2026-06-30', 1000001, 1030, 1, 80, 100, '0'),
  (1201, 2, 'A-2', '2026-06-30', 1000001, 1033, 1, 30, 60, '0'),
  (1202, 2, 'A-1', '2026-06-30', 1020, 1034, 2, 5, 10, '0'),
  (1203, 3, 'B-1', '2026-06-30', NULL, NULL, 1, 20, 20, '1'),
  (1204, 1, 'G-1', '2026-05-31', 1000001, 1030, 1, 50, 100, '0'),
  (1205, 3, 'B-2', '2026-06-30', 1000001, 1031, 1, 40, 0, '0');
