-- Sample data for the guarantee reports (with cash_funds.sql): contracts of the group G01 and its orgs A01, B01.
INSERT INTO tda_gmcontract (id, billno, org, guaranteedorg, guaranteedname, currency, amount, debtamount, stockratio,
  guaranteeway, isfinance, begindate, enddate, closedate) VALUES
  (1001, 'GC-1', 1, 2, '子公司A', 1, 100, 100, 60, 'ensure', '1', '2025-01-01', '2026-12-31', NULL),
  (1002, 'GC-2', 2, NULL, '外部公司', 2, 10, 20, NULL, 'mortgage', '1', '2024-07-01', '2029-06-30', NULL),
  (1003, 'GC-3', 3, 2, '子公司A', 1, 50, 200, 30, 'pledge', '0', '2020-01-01', '2026-06-01', NULL),
  (1004, 'GC-4', 3, 1, '集团', 1, 40, 40, 100, 'ensuamt', '0', '2026-01-01', NULL, NULL),
  (1005, 'GC-5', 1, 3, '子公司B', 1, 500, 500, 100, 'ensure', '1', '2025-01-01', '2027-12-31', '2026-05-01'),
  (1006, 'GC-6', 1, 3, '子公司B', 1, 300, 300, 100, 'ensure', '1', '2026-07-01', '2027-12-31', NULL);
INSERT INTO tda_gmcontract_entry (id, pid, seq, releasedate, releaseamount) VALUES
  (1101, 1001, 1, '2026-03-31', 20), (1102, 1001, 2, '2026-09-30', 10), (1103, 1004, 1, '2026-06-30', 15);
INSERT INTO bos_formmeta (id, number, name) VALUES (1201, 'tda_gmoriginaltermrpt', '原始期限担保分析表'),
  (1202, 'tda_gmresidualtermrpt', '剩余期限担保分析表'), (1203, 'tda_exceedstocksumrpt', '超股比担保汇总表');
