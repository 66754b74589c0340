module gojni

go 1.19

require nadir v0.0.0

replace nadir => ../../src/main/go
