-- Stand-in for the asset-management host: its own tables, written from this project's callers.
-- The site's tables (PO, POLINE, WORKORDER, AUTOKEY, CRONTASKPARAM, MAXEXTSYSTEM ...) come from
-- the SQL handed to the runner; each has its unique id in the column <OBJECT>ID.

-- Value and list controls of an external system; ORGID and SITEID narrow a row to an org or site.
CREATE TABLE IF NOT EXISTS MAXCONTROL (EXTSYSNAME VARCHAR(30) NOT NULL, CONTROL VARCHAR(30) NOT NULL,
  ORGID VARCHAR(8), SITEID VARCHAR(8), VALUE VARCHAR(254));

-- Cross-references of an external system: the host's MAXVALUE against the external EXTVALUE.
CREATE TABLE IF NOT EXISTS MAXXREF (EXTSYSNAME VARCHAR(30) NOT NULL, CONTROL VARCHAR(30) NOT NULL,
  ORGID VARCHAR(8), SITEID VARCHAR(8), MAXVALUE VARCHAR(254), EXTVALUE VARCHAR(254));

-- Relationships: the CHILD rows of a PARENT record are those the where clause selects, each
-- :COLUMN taking the parent's value.
CREATE TABLE IF NOT EXISTS MAXRELATIONSHIP (PARENT VARCHAR(30) NOT NULL, NAME VARCHAR(30) NOT NULL,
  CHILD VARCHAR(30) NOT NULL, WHERECLAUSE VARCHAR(1000) NOT NULL);

-- Value lists: a domain's internal MAXVALUE and its external VALUE, for all or one org or site.
CREATE TABLE IF NOT EXISTS MAXVALUELIST (DOMAINID VARCHAR(30) NOT NULL, VALUE VARCHAR(30) NOT NULL,
  MAXVALUE VARCHAR(30) NOT NULL, ORGID VARCHAR(8), SITEID VARCHAR(8));

-- The delimiter between the components of a GL account, per org.
CREATE TABLE IF NOT EXISTS MAXGLCONFIG (ORGID VARCHAR(8) PRIMARY KEY, DELIMITER VARCHAR(1) NOT NULL);
