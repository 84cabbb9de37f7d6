-- Sample financing for the runner: debts of the group G01 and its orgs A01 and B01 (base data in cash_funds.sql).
INSERT INTO bd_bankcate (id, number, name) VALUES (1001, 'ICBC', '工商银行');
INSERT INTO tda_parameter (id, number, paramvalue) VALUES (1002, 'fincompany', '1');
INSERT INTO tda_findebt (id, org, financetype, sourcetype, isequity, currency, amount, startintdate, repaydate, term,
  loanrate, interesttype, region, creditortype, creditor, bankcate) VALUES
  (1010, 1, 0, 'loan', FALSE, 1, 100, '2025-01-10', NULL, '3y', 4.0, 'fixed', 1, 'bank', NULL, 30),
  (1011, 2, 0, 'loan', FALSE, 2, 10, '2026-06-05', NULL, '6m', 5.0, 'float', 99, 'bank', NULL, 1001),
  (1012, 3, 1, 'bond', FALSE, 1, 200, '2026-02-01', NULL, '5y', 3.0, 'float', 1, 'other', NULL, NULL),
  (1013, 2, 2, 'loan', FALSE, 1, 50, '2026-03-15', NULL, '1y', 3.5, 'float', 1, 'org', 3, NULL),
  (1014, 1, 2, 'loan', FALSE, 1, 40, '2026-04-01', NULL, '1y6m', 3.6, 'fixed', 1, 'org', 2, NULL),
  (1015, 3, 3, 'other', TRUE, 1, 80, '2025-12-01', NULL, '10y', 6.0, 'fixed', 1, 'other', NULL, NULL),
  (1016, 1, 0, 'loan', FALSE, 1, 500, '2025-06-01', '2026-05-20', '1y', 4.5, 'float', 1, 'bank', NULL, 30);
