-- Sample data of the bank account and note reports (base data: cash_funds.sql), for the query date 2026-06-30.
INSERT INTO bd_bankcate (id, number, name) VALUES (1001, 'ICBC', '工商银行');
INSERT INTO bos_comboitem (id, formid, property, itemvalue, name, seq) VALUES
  (1010, 'tda_bankacct', 'acctstyle', 'basic', '基本存款账户', 1), (1011, 'tda_bankacct', 'acctstyle', 'general', '一般存款账户', 2),
  (1012, 'tda_bankacct', 'acctstyle', 'special', '专用存款账户', 3), (1013, 'tda_bankacct', 'acctstyle', 'temp', '临时存款账户', 4),
  (1014, 'tda_bankacct', 'acctstyle', 'margin', '保证金账户', 5), (1015, 'tda_bankacct', 'acctstyle', 'fixed', '定期账户', 6),
  (1016, 'tda_bankacct', 'acctstyle', 'inner', '内部账户', 7), (1017, 'tda_bankacct', 'acctstyle', 'settle', '结算账户', 8);
-- finorgtype 0 bank, 1 settlement centre, 2 another type, 3 finance company, 4 third-party payment
INSERT INTO tda_bankacct (id, company, finorgtype, acctstyle, opendate, closedate) VALUES
  (1100, 1, '0', 'basic', '2026-06-10', NULL), (1101, 2, '0', 'general', '2026-05-05', NULL),
  (1102, 3, '3', 'general', '2026-02-01', '2026-06-20'), (1103, 1, '1', 'special', '2025-03-01', NULL),
  (1104, 2, '4', 'temp', '2026-06-30', NULL), (1105, 3, '2', 'basic', '2025-01-01', '2026-04-10'),
  (1106, 1, '0', 'basic', '2024-01-01', '2025-12-01'), (1107, 2, '0', 'general', '2026-07-05', NULL),
  (1108, 1, '0', 'basic', '2025-02-01', NULL), (1109, 3, '0', 'basic', '2025-02-01', NULL),
  (1110, 2, '3', 'general', '2025-02-01', NULL), (1111, 3, '0', 'special', '2025-02-01', NULL),
  (1112, 1, '0', 'margin', '2025-02-01', NULL), (1113, 2, '0', 'fixed', '2025-02-01', NULL),
  (1114, 1, '1', 'inner', '2025-02-01', NULL);
INSERT INTO tda_bankacctchange (id, account, applydate) VALUES
  (1200, 1103, '2026-06-15'), (1201, 1100, '2026-06-20'), (1202, 1106, '2025-06-01'), (1203, 1101, '2026-07-02');
INSERT INTO tda_draftbill (id, company, rptype, billtype, currency, amount, delivername, receivername, acceptbankcate,
  issuedate, registereddate, expiredate, settledate, discountdate, discountrate, discountinterest) VALUES
  (1300, 1, 'receivebill', '6', 1, 100, '客户甲', '集团', 30, '2026-06-01', '2026-06-05', '2026-07-20', NULL, NULL, NULL, NULL),
  (1301, 2, 'receivebill', '5', 2, 10, '客户乙', '子公司A', NULL, '2026-05-01', '2026-05-10', '2026-09-15', NULL, NULL, NULL, NULL),
  (1302, 3, 'receivebill', '20', 1, 50, '客户甲', '子公司B', NULL, '2026-02-01', '2026-02-10', '2027-02-01', NULL, NULL, NULL, NULL),
  (1303, 1, 'receivebill', '6', 1, 200, '客户丙', '集团', 1001, '2026-06-01', '2026-06-02', '2026-12-01', '2026-06-10', '2026-06-10', 1.5, 1.45),
  (1304, 2, 'receivebill', '6', 1, 300, '客户乙', '子公司A', 30, '2026-02-20', '2026-03-01', '2026-09-01', '2026-04-15', '2026-04-15', 2.0, 2.3),
  (1305, 3, 'receivebill', '20', 1, 80, '客户丙', '子公司B', NULL, '2026-06-15', '2026-06-18', '2026-10-01', '2026-06-20', '2026-06-20', 1.8, 0.5),
  (1306, 1, 'receivebill', '5', 1, 40, '客户甲', '集团', NULL, '2026-06-20', '2026-06-25', '2026-08-28', '2026-06-28', '2026-06-28', 3.0, 0.2),
  (1307, 1, 'receivebill', '6', 1, 60, '客户甲', '集团', 30, '2025-10-25', '2025-11-01', '2026-05-01', NULL, NULL, NULL, NULL),
  (1308, 1, 'receivebill', '1', 1, 999, '客户甲', '集团', NULL, '2026-06-01', '2026-06-01', '2026-08-01', NULL, NULL, NULL, NULL),
  (1320, 1, 'payablebill', '6', 1, 500, '集团', '供应商甲', 30, '2026-06-12', NULL, '2026-08-12', NULL, NULL, NULL, NULL),
  (1321, 2, 'payablebill', '5', 1, 120, '子公司A', '供应商乙', NULL, '2026-04-20', NULL, '2026-10-20', NULL, NULL, NULL, NULL),
  (1322, 3, 'payablebill', '6', 1, 30, '子公司B', '供应商甲', 30, '2026-01-15', NULL, '2026-07-15', NULL, NULL, NULL, NULL),
  (1323, 1, 'payablebill', '6', 1, 70, '集团', '供应商乙', 30, '2026-03-01', NULL, '2026-06-01', '2026-06-01', NULL, NULL, NULL);
