-- B01 keeps its books in USD and holds a USD investment (after cash_funds.sql; with invest.sql or alone).
UPDATE bos_org SET basecurrency = 2 WHERE id = 3;
INSERT INTO tda_investbill (id, org, billno, investtype, bankcate, finorgtype, currency, amount, expectrate,
  startdate, enddate, isoffset) VALUES (5000, 3, 'INV-8', 'fixed', 30, '0', 2, 100, 2.0, '2026-01-01', NULL, '0');
