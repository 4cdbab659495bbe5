INSERT INTO bless (book, chapter, verse, sent) VALUES (10, 1, '3', 0);
INSERT INTO bless (book, chapter, verse, sent) VALUES (20, 1, '2', 0);
INSERT INTO bless (book, chapter, verse, sent) VALUES (230, 1, '2', 0);
