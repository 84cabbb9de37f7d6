-- Sample data of the investment reports (with example/data/cash_funds.sql): investments of the three orgs with
-- banks, a finance company, a clearing house and a securities firm, in CNY and USD, one of them offset.
INSERT INTO bd_bankcate (id, number, name) VALUES (1001, 'ICBC', '工商银行'), (1002, 'GFC', '集团财务公司'),
  (1003, 'SHCH', '上海清算所'), (1004, 'SEC', '证券公司');
INSERT INTO tda_investbill (id, org, billno, investtype, bankcate, finorgtype, currency, amount, expectrate,
  startdate, enddate, isoffset) VALUES
  (1010, 1, 'INV-1', 'fixed', 30, '0', 1, 1000, 2.0, '2026-01-01', NULL, '0'),
  (1011, 2, 'INV-2', 'wealth', 1001, '0', 2, 100, 3.0, '2026-06-16', '2026-09-01', '0'),
  (1012, 3, 'INV-3', 'structured', 1002, '3', 1, 500, 4.0, '2025-12-01', '2026-07-31', '0'),
  (1013, 3, 'INV-4', 'notice', 1003, '1', 1, 200, 1.5, '2026-03-01', NULL, '0'),
  (1014, 2, 'INV-5', 'largecd', 30, '0', 1, 300, 3.5, '2026-04-01', NULL, '1'),
  (1015, 1, 'INV-6', 'bond', 1004, '2', 1, 400, 5.0, '2026-05-01', NULL, '0'),
  (1016, 1, 'INV-7', 'fixed', 30, '0', 1, 600, 1.8, '2025-01-01', '2026-06-16', '0');
