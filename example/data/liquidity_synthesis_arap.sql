-- Sample data of liquidity, synthesis and receivables/payables (base data: cash_funds.sql).
-- Statements of May (G01) and June (G01, A01 in USD, B01).
INSERT INTO tda_finstatement (id, org, bizdate, currency, totalassets, totaldebt, currentassets, inventory, currentdebt,
  ebit, interestexp) VALUES
  (1000, 1, '2026-05-31', 1, 1000, 500, 400, 100, 200, 60, 10),
  (1001, 1, '2026-06-30', 1, 1200, 660, 500, 100, 250, 80, 16),
  (1002, 2, '2026-06-30', 2, 100, 40, 50, 10, 20, 7, 1),
  (1003, 3, '2026-06-30', 1, 300, 100, 150, 30, 50, 20, 4);
INSERT INTO tda_intdebt (id, org, currency, isdomestic, startdate, expiredate, amount, rate) VALUES
  (1010, 1, 1, '1', '2026-01-01', '2026-08-31', 200, 4.00),
  (1011, 1, 1, '1', '2025-06-01', '2028-06-01', 100, 5.00),
  (1012, 2, 2, '0', '2026-03-01', '2027-03-01', 10, 3.00),
  (1013, 3, 1, '1', '2026-06-15', '2026-09-15', 50, 4.50);
INSERT INTO tda_synthesisbudget (id, org, budgetyear, project, currency, amount) VALUES
  (1020, 1, 2026, 'IDA', 1, 400), (1021, 1, 2026, 'NA', 1, 1500), (1022, 1, 2026, 'ADR', NULL, 0.45);
-- Receivables of A01 and B01 in May, payables of G01 in April.
INSERT INTO bd_customer (id, number, name) VALUES (1101, 'C01', '客户甲'), (1102, 'C02', '客户乙'), (1103, 'C03', '客户丙');
INSERT INTO bd_supplier (id, number, name) VALUES (1201, 'S01', '供应商甲');
INSERT INTO tda_arap_sumbill (id, billstatus, org, billtype, paymentday, agingseq, agingname) VALUES
  (1030, 'C', 2, 'ar_finarbill', '2026-05', 1, '0-30天'),
  (1031, 'C', 3, 'ar_finarbill', '2026-05', 1, '0-30天'),
  (1032, 'C', 1, 'ap_finapbill', '2026-04', 2, '31-90天');
INSERT INTO tda_arap_sumbill_entry (id, pid, seq, currency, amount, count, custsupptype, customer, customername, supplier,
  suppliername) VALUES
  (1040, 1030, 1, 2, 10, 1, 'outside', 1101, '客户甲', NULL, NULL),
  (1041, 1030, 2, 1, 50, 2, 'inside', 1102, '客户乙', NULL, NULL),
  (1042, 1030, 3, 1, 20, 1, 'inside', 1103, '客户丙', NULL, NULL),
  (1043, 1031, 1, 1, 30, 1, 'outside', 1101, '客户甲', NULL, NULL),
  (1044, 1032, 1, 1, 80, 3, 'outside', NULL, NULL, 1201, '供应商甲');
