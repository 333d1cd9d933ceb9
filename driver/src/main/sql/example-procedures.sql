-- The table and the two procedures ExampleCallableProcedure calls. Run it once in the database
-- the example uses (master) before the example, with any client that splits batches on GO.
DROP PROCEDURE IF EXISTS SIMPLE_PROCEDURE
GO
DROP PROCEDURE IF EXISTS COMPLEX_PROCEDURE
GO
DROP TABLE IF EXISTS EXAMPLE_NUMBERS
GO
CREATE TABLE EXAMPLE_NUMBERS (N INT PRIMARY KEY, CALLS INT NOT NULL)
GO
INSERT INTO EXAMPLE_NUMBERS (N, CALLS) VALUES (1, 0), (2, 0), (3, 0), (4, 0), (5, 0), (6, 0), (7, 0), (8, 0), (9, 0), (10, 0)
GO
-- One result: the numbers 1..@n with their squares.
CREATE PROCEDURE SIMPLE_PROCEDURE @n INT AS
    SELECT N, N * N AS SQUARE FROM EXAMPLE_NUMBERS WHERE N <= @n ORDER BY N;
GO
-- Two results, the update count of the numbers 1..@n, @total = 1 + ... + @n, return value @n * 2.
CREATE PROCEDURE COMPLEX_PROCEDURE @n INT, @total INT OUTPUT AS
BEGIN
    SELECT N FROM EXAMPLE_NUMBERS WHERE N <= @n ORDER BY N;
    SELECT COUNT(*) AS HOW_MANY, MAX(N) AS LARGEST FROM EXAMPLE_NUMBERS WHERE N <= @n;
    UPDATE EXAMPLE_NUMBERS SET CALLS = CALLS + 1 WHERE N <= @n;
    SET @total = @n * (@n + 1) / 2;
    RETURN @n * 2;
END
GO
