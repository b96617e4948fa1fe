-- Site data for the CraftInExt example: the ERP's company code 1000 is the org EAGLENA.
INSERT INTO MAXXREF (EXTSYSNAME, CONTROL, MAXVALUE, EXTVALUE) VALUES ('SAP', 'SAPORGID', 'EAGLENA', '1000');
